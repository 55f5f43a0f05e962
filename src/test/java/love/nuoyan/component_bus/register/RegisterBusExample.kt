package love.nuoyan.component_bus.register

import com.android.build.api.dsl.CommonExtension
import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

/**
 * Does the host's part that Gradle and the Android Gradle Plugin do in a real build: creates an
 * Android module, applies the plugin by its id and lets the Android plugin create its variants.
 */
fun androidProject(library: Boolean, scanList: List<String>?): Project {
    val project = ProjectBuilder.builder().withProjectDir(Files.createTempDirectory("component_bus").toFile()).build()
    project.pluginManager.apply(if (library) "com.android.library" else "com.android.application")
    val android = project.extensions.getByType(CommonExtension::class.java)
    android.namespace = "love.nuoyan.example"
    android.compileSdk = 33
    project.pluginManager.apply("love.nuoyan.component_bus.register")
    (project.extensions.findByName("componentBusExt") as? RegisterBusExtension)?.jarNameScanList = scanList
    // ProjectInternal.evaluate() can't run on the one-jar Gradle API; its steps are done by hand.
    val state = (project as ProjectInternal).state
    state.toBeforeEvaluate()
    state.toEvaluate()
    state.toAfterEvaluate()
    // afterEvaluate listeners run only through the broadcaster; this is where the Android plugin
    // creates the variants and debugModifyClasses.
    project.projectEvaluationBroadcaster.afterEvaluate(project, state)
    return project
}

/** Hands the debug variant's task the class jars and directories a compile would have made, and runs it. */
fun runModifyClasses(project: Project, output: File, inputs: List<File>) {
    val task = project.tasks.getByName("debugModifyClasses") as ModifyClassesTask
    // Paths are absolute, so they are used as given rather than under the project directory.
    task.allJars.set(inputs.filter { it.isFile }.map { project.layout.projectDirectory.file(it.absolutePath) })
    task.allDirectories.set(inputs.filter { it.isDirectory }.map { project.layout.projectDirectory.dir(it.absolutePath) })
    task.output.set(output)
    // Actions run directly, without Gradle's scheduler, so nothing is checked for up-to-date or
    // cached.
    task.actions.forEach { it.execute(task) }
}

/** RegisterBusExample <output.jar> <class jar or class directory>... [--scan=prefix,prefix] [--library] */
fun main(args: Array<String>) {
    val status = try {
        // Arguments starting with -- are options; the rest, in order, are the output and then the
        // inputs.
        val (options, files) = args.partition { it.startsWith("--") }
        val scanList = options.find { it.startsWith("--scan=") }?.removePrefix("--scan=")?.split(",")
        val project = androidProject("--library" in options, scanList)
        // With no file argument files[0] throws, and the run ends with status 1.
        runModifyClasses(project, File(files[0]).absoluteFile, files.drop(1).map { File(it).absoluteFile })
        0
    } catch (e: Throwable) {
        e.printStackTrace()
        1
    }
    // Gradle's services leave a non-daemon thread running, so the process is ended here.
    exitProcess(status)
}
