/*
 * Hooks into the Android Gradle Plugin: it creates the componentBusExt extension only in modules
 * that have an AppExtension, and for each variant it registers a ModifyClassesTask. That task
 * replaces the variant's classes artifact for all scopes.
 */
package love.nuoyan.component_bus.register

import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.gradle.AppExtension
import com.android.build.api.artifact.ScopedArtifact
import com.android.build.api.variant.ScopedArtifacts

import org.gradle.api.Plugin
import org.gradle.api.Project

class RegisterBusPlugin : Plugin<Project> {
    override fun apply(project: Project) {

        // 初始化 project
        if (project.extensions.findByType(AppExtension::class.java) != null) {
            // app application module
            project.extensions.create("componentBusExt", RegisterBusExtension::class.java)
        }

        // 注册一个 Task 来修改 classes
        val androidComponents =
            project.extensions.getByType(AndroidComponentsExtension::class.java)
        
        // Runs once per variant, so each variant gets its own task, e.g. "debug" gives
        // "debugModifyClasses".
        androidComponents.onVariants { variant ->
            val taskProvider = project.tasks.register(
                "${variant.name}ModifyClasses",
                ModifyClassesTask::class.java
            )

            // Scope ALL lets the Android Gradle Plugin fill allJars and allDirectories with the
            // classes of the project and its dependencies. The single output file becomes the
            // transformed CLASSES artifact.
            variant.artifacts.forScope(ScopedArtifacts.Scope.ALL)
                .use(taskProvider)
                .toTransform(
                    ScopedArtifact.CLASSES,
                    ModifyClassesTask::allJars,
                    ModifyClassesTask::allDirectories,
                    ModifyClassesTask::output
                )
        }
    }
}
