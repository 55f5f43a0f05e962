/*
 * Builds input jars and a class directory once, runs an application module's debug
 * ModifyClassesTask over them, and checks the output jar. Checks cover that no entry is dropped
 * and that the rewritten ComponentBus, loaded on its own, returns the scanned objects. A library
 * module is checked separately.
 */
package love.nuoyan.component_bus.register

import java.io.File
import java.net.URLClassLoader
import java.nio.file.Files
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import kotlin.reflect.KClass
import love.nuoyan.component_bus.ComponentBus
import love.nuoyan.component_bus.HiddenComponentImpl
import love.nuoyan.component_bus.LiveComponentImpl
import love.nuoyan.component_bus.LogGlobalInterceptor
import love.nuoyan.component_bus.LoginInterceptor
import love.nuoyan.component_bus.chat.ChatComponentImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class RegisterBusPluginTest {
    companion object {
        /**
         * Shared scratch directory that holds every input and output file.
         */
        private val work = Files.createTempDirectory("component_bus_inputs").toFile()
        /**
         * Where ComponentBus was loaded from; as an input, it supplies the ComponentBus class for
         * the task to rewrite.
         */
        private val stubJar = File(ComponentBus::class.java.protectionDomain.codeSource.location.toURI())
        // A second jar named like the runtime's: set aside and written at the end like it.
        private val extraBusJar = jar("component_bus-extra-1.0.jar", "extra/bus.txt" to "extra".toByteArray())
        private val classesJar = jar("classes.jar", classEntry(LiveComponentImpl::class), classEntry(LoginInterceptor::class))
        /**
         * Its name begins with "Feature", which matches the scan prefix "feature" only when case
         * is ignored.
         */
        private val listedJar = jar("Feature-lib.jar", classEntry(ChatComponentImpl::class))
        /**
         * Matches no scan prefix, so HiddenComponentImpl must stay unregistered.
         */
        private val unlistedJar = jar("other-lib.jar", classEntry(HiddenComponentImpl::class))
        /**
         * Holds the global interceptor and a Broken.class whose bytes are not a class file; mkdirs
         * creates the package directories before each write.
         */
        private val classDir = File(work, "classes").also { dir ->
            listOf(classEntry(LogGlobalInterceptor::class), "Broken.class" to "not a class".toByteArray()).forEach { (name, bytes) ->
                File(dir, name).apply { parentFile.mkdirs() }.writeBytes(bytes)
            }
        }
        private val inputs = listOf(stubJar, extraBusJar, classesJar, listedJar, unlistedJar, classDir)
        /**
         * Built during companion initialization, so all tests share this one application module,
         * scanning with the prefix "feature".
         */
        private val app = androidProject(false, listOf("feature"))
        /**
         * The task runs once, here; every app test reads the same app.jar.
         */
        private val appOutput = File(work, "app.jar").also { runModifyClasses(app, it, inputs) }

        private fun jar(name: String, vararg entries: Pair<String, ByteArray>) = File(work, name).also { file ->
            JarOutputStream(file.outputStream()).use { out ->
                entries.forEach { (entry, bytes) -> out.putNextEntry(JarEntry(entry)); out.write(bytes); out.closeEntry() }
            }
        }

        /**
         * The path comes from the binary name; the class's own loader reads the bytes, and !!
         * fails initialization if they are missing.
         */
        private fun classEntry(type: KClass<*>): Pair<String, ByteArray> {
            val path = type.java.name.replace('.', '/') + ".class"
            return path to type.java.classLoader.getResource(path)!!.readBytes()
        }
    }

    /** Loads the output jar alone, with Kotlin's stdlib, and calls its rewritten ComponentBus. */
    private class Bus(jar: File) {
        /**
         * With the platform loader as parent, the test classpath is invisible, so ComponentBus and
         * the fixtures come only from the output jar.
         */
        val loader = URLClassLoader(arrayOf(jar.toURI().toURL(), Unit::class.java.protectionDomain.codeSource.location), ClassLoader.getPlatformClassLoader())
        val type: Class<*> = loader.loadClass("love.nuoyan.component_bus.ComponentBus")
        /**
         * A Kotlin object exposes its singleton through the static INSTANCE field.
         */
        val bus: Any = instance(type.name)
        fun instance(name: String): Any = loader.loadClass(name).getField("INSTANCE").get(null)
        /**
         * Each argument is a String, so the lookup uses one String parameter type per argument;
         * with no arguments it finds the no-argument method.
         */
        fun call(method: String, vararg args: String): Any? =
            type.getMethod(method, *args.map { String::class.java }.toTypedArray()).invoke(bus, *args)
    }

    @Test
    fun appModuleGetsExtensionAndVariantTransforms() {
        assertTrue(app.extensions.getByName("componentBusExt") is RegisterBusExtension)
        assertTrue(app.tasks.getByName("debugModifyClasses") is ModifyClassesTask)
        assertTrue(app.tasks.getByName("releaseModifyClasses") is ModifyClassesTask)
    }

    @Test
    fun outputHoldsEveryEntryOfEveryJarAndDirectory() {
        // Counts every non-directory, non-META-INF jar entry plus every file in classDir,
        // including Broken.class and extra/bus.txt. Comparing sorted lists also catches duplicates
        // and extras.
        val expected = inputs.filter { it.isFile }.flatMap { input ->
            JarFile(input).use { jar -> jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { it.name } }
        } + classDir.walk().filter { it.isFile }.map { it.relativeTo(classDir).invariantSeparatorsPath }
        val written = JarFile(appOutput).use { jar -> jar.entries().toList().map { it.name } }
        assertEquals(expected.sorted(), written.sorted())
    }

    @Test
    fun rewrittenComponentBusReturnsWhatScanningFound() {
        val bus = Bus(appOutput)
        // assertSame proves the injected code returns the very singleton loaded from the output
        // jar.
        assertSame(bus.instance(LiveComponentImpl::class.java.name), bus.call("getComponent", "Live"))
        // Listed by a prefix that differs in case.
        assertSame(bus.instance(ChatComponentImpl::class.java.name), bus.call("getComponent", "chat/Chat"))
        assertNull(bus.call("getComponent", "Hidden"))
        assertSame(bus.instance(LoginInterceptor::class.java.name), bus.call("getInterceptor", "LoginInterceptor"))
        // The directory is scanned, and its Broken.class skipped.
        bus.call("initGlobalInterceptor")
        // The field is static through @JvmField, so it is read with null; exactly one element
        // means only LogGlobalInterceptor was added, once.
        assertEquals(listOf(bus.instance(LogGlobalInterceptor::class.java.name)), bus.type.getField("globalInterceptorArray").get(null))
    }

    @Test
    fun libraryModuleHasNoExtensionAndScansOnlyClassesJar() {
        val library = androidProject(true, listOf("feature"))
        assertNull(library.extensions.findByName("componentBusExt"))
        val output = File(work, "library.jar")
        runModifyClasses(library, output, listOf(stubJar, classesJar, listedJar))
        val bus = Bus(output)
        assertNotNull(bus.call("getComponent", "Live"))
        // listedJar matches the prefix, yet a library module leaves it unscanned.
        assertNull(bus.call("getComponent", "chat/Chat"))
    }
}
