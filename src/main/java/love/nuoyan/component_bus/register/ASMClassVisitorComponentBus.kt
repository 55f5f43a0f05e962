/*
 * Wraps the visitor of every method in the visited class in ASMMethodVisitorComponentBus, handing
 * each one the package path and the same three name maps. The maps are passed by reference, so
 * every method wrapper reads the same entries.
 */
package love.nuoyan.component_bus.register

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Rewrites ComponentBus: each of its methods is handed to ASMMethodVisitorComponentBus, which
 * injects the look-ups of the three maps into getComponent*, getInterceptor* and
 * initGlobalInterceptor*.
 */
class ASMClassVisitorComponentBus(classVisitor: ClassVisitor,
                                  private val packagePath: String,
                                  private val mapComponent: MutableMap<String,String>,
                                  private val mapInterceptor: MutableMap<String,String>,
                                  private val mapGlobalInterceptor: MutableMap<String,String>):
    ClassVisitor(Opcodes.ASM6,classVisitor){

    override fun visitMethod(
        access: Int,
        name: String,
        descriptor: String?,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {
        // The wrapped ClassVisitor's visitor becomes the delegate of the wrapper, so the method's
        // own instructions still reach the next visitor in the chain.
        val methodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions)
        // Logs the name and descriptor of each visited method to standard output.
        println("Transform visitMethod --- $name  $descriptor")
        // Every method is wrapped, not only the three to be rewritten; access, name and descriptor
        // let the wrapper tell which method it is in.
        return ASMMethodVisitorComponentBus(packagePath, mapComponent, mapInterceptor, mapGlobalInterceptor, methodVisitor, name, access, descriptor)
    }
}
