/*
 * Sorts each visited class into one of three caller-owned maps by its direct superclass or its
 * directly declared interfaces. Each entry maps a short key to the slash-separated internal class
 * name. The class itself is passed on unchanged to the wrapped visitor, and the filled maps are
 * read later by the code that generates the lookups.
 */
package love.nuoyan.component_bus.register

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Opcodes

class ASMClassVisitor(classVisitor: ClassVisitor,
                      private val packagePath: String,
                      private val mapComponent: MutableMap<String,String>,
                      private val mapInterceptor: MutableMap<String,String>,
                      private val mapGlobalInterceptor: MutableMap<String,String>):
    ClassVisitor(Opcodes.ASM6,classVisitor){

    override fun visit(
        version: Int,
        access: Int,
        name: String?,
        signature: String?,
        superName: String?,
        interfaces: Array<out String>?
    ) {
        super.visit(version, access, name, signature, superName, interfaces)
        println("Transform visit       --- $name  $superName  ${interfaces?.toList()}")
        name?.let {
            if (superName == "$packagePath/IComponent") {
                // Strips the package prefix and every "ComponentImpl", so "pkg/LiveComponentImpl"
                // gives the key "Live"; a repeated key overwrites the earlier entry.
                val key = name.replace("$packagePath/", "").replace("ComponentImpl", "")
                mapComponent[key] = name
                println("Transform component   --- $key - $name")
            } else if (interfaces != null && interfaces.contains("$packagePath/interceptor/IInterceptor") && name != "$packagePath/interceptor/ComponentInterceptor" && name != "$packagePath/interceptor/NotFindComponentInterceptor" && name != "$packagePath/interceptor/GlobalInterceptor") {
                // The branches are tested in order, so a subclass of GlobalInterceptor that also
                // lists IInterceptor directly lands here and not in the global map; the key is the
                // simple class name.
                val key = name.split("/").last()
                mapInterceptor.put(key, name)
                println("Transform interceptor --- $key - $name")
            } else if (superName == "$packagePath/interceptor/GlobalInterceptor") {
                val key = name.split("/").last()
                mapGlobalInterceptor[key] = name
                println("Transform global      --- $key - $name")
            }
        }
    }
}
