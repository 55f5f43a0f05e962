/*
 * Merges every class jar and class directory of a variant into one output jar, feeding selected
 * class files through ASMClassVisitor with three maps that taskAction creates and shares across
 * all passes. taskAction works in three passes: ordinary jars, then directories, then the jars set
 * aside because their names contain "component_bus-". The last pass must run after the other two,
 * because that is where ComponentBus.class is rewritten by ASMClassVisitorComponentBus using the
 * filled maps. Jar entries that are directories or sit under META-INF/ are dropped, and one output
 * stream receives every entry until it is closed at the end.
 */
package love.nuoyan.component_bus.register

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream

import org.gradle.api.DefaultTask
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter

abstract class ModifyClassesTask : DefaultTask() {
    /**
     * Slash-separated, like jar entry names and JVM internal class names, so it can be matched
     * directly against entry paths and passed to both visitors.
     */
    private val packagePath = "love/nuoyan/component_bus"

    @get:InputFiles
    abstract val allJars: ListProperty<RegularFile>

    @get:InputFiles
    abstract val allDirectories: ListProperty<Directory>

    @get:OutputFile // 指定输出文件
    abstract val output: RegularFileProperty

    /**
     * Decides in order: R.jar is never scanned, even if listed; any name ending in classes.jar
     * (ignoring case) is always scanned; otherwise the name must start with a listed prefix,
     * ignoring case. A null extension or null list gives false, e.g. "Classes.jar" is scanned
     * while "lib-x.jar" is not.
     */
    private fun isNeedScanJar(ext: RegisterBusExtension?, jarName: String): Boolean {
        if (jarName == "R.jar")
            return false
        if (jarName.endsWith("classes.jar", true))
            return true
        return ext?.jarNameScanList?.any { scanJar ->
            jarName.startsWith(scanJar, true)
        } ?: false
    }

    /**
     * The ClassWriter's bytes are never read, so this pass only lets the visitor fill the maps;
     * the class in the output jar is the unmodified copy.
     */
    private fun scanVisitor(
        inputStream: InputStream,
        mapComponent: MutableMap<String, String>,
        mapInterceptor: MutableMap<String, String>,
        mapGlobalInterceptor: MutableMap<String, String>
    ) {
        try {
            val classReader = ClassReader(inputStream)
            val classWriter = ClassWriter(classReader, ClassWriter.COMPUTE_MAXS)
            val classVisitor = ASMClassVisitor(
                classWriter,
                packagePath,
                mapComponent,
                mapInterceptor,
                mapGlobalInterceptor
            )
            classReader.accept(classVisitor, ClassReader.EXPAND_FRAMES)
        } catch (e: Exception) {
            // A class that ASM cannot parse is logged and skipped rather than failing the whole
            // task.
            e.printStackTrace()
            println("Transform --- scanVisitor exception: $e")
        }
    }

    @TaskAction
    fun taskAction() {
        val componentJarFiles = mutableListOf<JarFile>()
        val mapComponent = mutableMapOf<String, String>()
        val mapInterceptor = mutableMapOf<String, String>()
        val mapGlobalInterceptor = mutableMapOf<String, String>()
        // Null in modules where RegisterBusPlugin did not create the extension; then only
        // classes.jar names are scanned.
        val ext = project.extensions.findByName("componentBusExt") as? RegisterBusExtension

        val jarOutput = JarOutputStream(BufferedOutputStream(FileOutputStream(output.get().asFile)))
        println(">>>> 开始编译: $name")
        println(">>>> Gradle 版本: ${project.gradle.gradleVersion}")
        println(">>>> ScanNeedJar: classes.jar ${ext?.jarNameScanList}")
        println(">>>> Output: ${output.get().asFile.absoluteFile}")

        allJars.get().forEach { jar ->
            val jarFile = JarFile(jar.asFile)
            val jarFileName = jar.asFile.name
            println("Transform jar --- jarName: $jarFileName")
            // Any jar whose file name contains "component_bus-" is set aside instead of copied
            // here; every such jar is written at the end.
            if (jarFileName.contains("component_bus-")) {
                componentJarFiles.add(jarFile)
            } else {
                jarFile.entries().iterator().forEach { jarEntry ->
                    if (!jarEntry.isDirectory && !jarEntry.name.startsWith("META-INF/")) {
                        // The entry is opened twice, once for copying and once for scanning,
                        // because copyTo consumes the first stream.
                        jarOutput.putNextEntry(JarEntry(jarEntry.name))
                        jarFile.getInputStream(jarEntry).use { input -> input.copyTo(jarOutput) }
                        if (isNeedScanJar(ext, jarFileName)) {
                            println("Transform jar --- scan $jarFileName JarEntry ${jarEntry.name}")
                            scanVisitor(
                                jarFile.getInputStream(jarEntry),
                                mapComponent,
                                mapInterceptor,
                                mapGlobalInterceptor
                            )
                        }
                        jarOutput.closeEntry()
                    }
                }
                // Only ordinary jars are closed here; component jars stay open because their
                // entries are read in the final pass.
                jarFile.close()
            }
        }

        allDirectories.get().forEach { dir ->
            dir.asFile.walk().forEach { file ->
                if (file.isFile) {
                    // Builds a '/'-separated path relative to the directory root, e.g. root
                    // build/classes and file build/classes/a/B.class give "a/B.class", matching
                    // jar entry naming.
                    val path = dir.asFile.toURI().relativize(file.toURI()).path.replace(File.separatorChar, '/')
                    println("Transform dir --- Path $path")
                    jarOutput.putNextEntry(JarEntry(path))
                    file.inputStream().use { input -> input.copyTo(jarOutput) }
                    // Every file is copied, but only .class files are scanned.
                    if (path.endsWith(".class"))
                        FileInputStream(file).use { input -> scanVisitor(input, mapComponent, mapInterceptor, mapGlobalInterceptor) }
                    jarOutput.closeEntry()
                }
            }
        }

        // Runs after jars and directories so the maps hold everything collected before
        // ComponentBus is rewritten.
        for (componentJarFile in componentJarFiles) componentJarFile.apply {
            entries().iterator().forEach { jarEntry ->
                if (!jarEntry.isDirectory && !jarEntry.name.startsWith("META-INF/")) {
                    println("Transform componentJar --- JarEntry ${jarEntry.name}")
                    if (jarEntry.name.startsWith("$packagePath/ComponentBus.class")) {
                        val classReader = ClassReader(getInputStream(jarEntry))
                        val classWriter = ClassWriter(classReader, ClassWriter.COMPUTE_MAXS)
                        val classVisitor = ASMClassVisitorComponentBus(
                            classWriter,
                            packagePath,
                            mapComponent,
                            mapInterceptor,
                            mapGlobalInterceptor
                        )
                        classReader.accept(classVisitor, ClassReader.EXPAND_FRAMES)
                        jarOutput.putNextEntry(JarEntry(jarEntry.name))
                        // The rewritten bytes replace the original class; COMPUTE_MAXS makes the
                        // writer recompute max stack and local sizes for the emitted code.
                        jarOutput.write(classWriter.toByteArray())
                    } else {
                        jarOutput.putNextEntry(JarEntry(jarEntry.name))
                        getInputStream(jarEntry).use { input -> input.copyTo(jarOutput) }
                    }
                    jarOutput.closeEntry()
                }
            }
            close()
        }

        println("Transform mapComponent --- $mapComponent")
        println("Transform mapInterceptor --- $mapInterceptor")
        println("Transform mapGlobalInterceptor --- $mapGlobalInterceptor")
        // Finishes the jar; until this call the output file is incomplete.
        jarOutput.close()
    }
}
