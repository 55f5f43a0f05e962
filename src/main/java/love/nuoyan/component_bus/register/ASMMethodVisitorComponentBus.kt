/*
 * Injects generated lookup and registration code at the start of chosen methods, using the three
 * maps filled by the class scan. onMethodEnter picks the generator by method-name prefix. Each
 * generator emits one bytecode block per map entry, in map iteration order, ahead of the method's
 * own body, and that body still runs when no block returns. Every referenced class must expose a
 * static INSTANCE field of its own type.
 */
package love.nuoyan.component_bus.register

import org.objectweb.asm.Label
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.AdviceAdapter

class ASMMethodVisitorComponentBus(private val packagePath : String,
                                   private val mapComponent: MutableMap<String,String>,
                                   private val mapInterceptor: MutableMap<String,String>,
                                   private val mapGlobalInterceptor: MutableMap<String,String>,
                                   private val methodVisitor: MethodVisitor,
                                   private val methodName:String,
                                   access: Int,
                                   descriptor: String?):
    AdviceAdapter(Opcodes.ASM5, methodVisitor, access, methodName, descriptor) {

    /**
     * Runs before the original body's instructions. A method whose name matches none of the
     * prefixes is left untouched, and any name that merely starts with a prefix, such as
     * getComponentList, is rewritten as well.
     */
    override fun onMethodEnter() {
        when {
            methodName.startsWith("getComponent") -> insertGetComponent()
            methodName.startsWith("getInterceptor") -> insertGetInterceptor()
            methodName.startsWith("initGlobalInterceptor") -> insertInit()
        }
    }


    //initGlobalInterceptor
    //  globalInterceptorArray.add(moduleName.GiftInterceptor.INSTANCE)
    private fun insertInit(){
        // An empty map emits nothing, so the method stays as it was.
        mapGlobalInterceptor.forEach {
            val label0 = Label()
            methodVisitor.visitLabel(label0)
            methodVisitor.visitFieldInsn(
                Opcodes.GETSTATIC,
                "$packagePath/ComponentBus",
                "globalInterceptorArray",
                "Ljava/util/List;"
            )
            methodVisitor.visitFieldInsn(
                Opcodes.GETSTATIC,
                it.value,
                "INSTANCE",
                "L${it.value};"
            )
            methodVisitor.visitMethodInsn(
                Opcodes.INVOKEINTERFACE,
                "java/util/List",
                "add",
                "(Ljava/lang/Object;)Z",
                true
            )
            // List.add returns a boolean, which is discarded here so the operand stack is empty
            // again before the next entry's block.
            methodVisitor.visitInsn(Opcodes.POP)
            println("Transform insertInit  --- ${it.key} - ${it.value}")
        }
    }

    //getComponent
    //  if (it == "live") {
    //          return .LiveComponentImpl.INSTANCE
    //  }
    private fun insertGetComponent(){
        mapComponent.forEach {
            val label0 = Label()
            methodVisitor.visitLabel(label0)
            // In an instance method, slot 1 holds the first parameter; its value is compared with
            // the entry's key by Kotlin's null-tolerant equality helper.
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 1)
            methodVisitor.visitLdcInsn(it.key)
            methodVisitor.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                "kotlin/jvm/internal/Intrinsics",
                "areEqual",
                "(Ljava/lang/Object;Ljava/lang/Object;)Z",
                false
            )
            val label1 = Label()
            // areEqual leaves 0 on a mismatch, so IFEQ skips to label1 and the next entry's test.
            // On a match, such as the argument "Live" against the entry "Live" ->
            // "pkg/LiveComponentImpl", the INSTANCE field is loaded and returned.
            methodVisitor.visitJumpInsn(Opcodes.IFEQ, label1)
            val label2 = Label()
            methodVisitor.visitLabel(label2)
            methodVisitor.visitFieldInsn(
                Opcodes.GETSTATIC,
                it.value,
                "INSTANCE",
                "L${it.value};"
            )
            methodVisitor.visitInsn(Opcodes.ARETURN)
            methodVisitor.visitLabel(label1)
            println("Transform insert      --- ${it.key} - ${it.value}")
        }
    }


    //getInterceptor
    //   if (it == "ChatroomInterceptor"){
    //          return .ChatroomInterceptor.INSTANCE
    //   }
    private fun insertGetInterceptor(){
        // Builds the same comparison chain as insertGetComponent, but keyed by interceptor simple
        // names such as "ChatroomInterceptor".
        mapInterceptor.forEach {
            val label0 = Label()
            methodVisitor.visitLabel(label0)
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 1)
            methodVisitor.visitLdcInsn(it.key)
            methodVisitor.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                "kotlin/jvm/internal/Intrinsics",
                "areEqual",
                "(Ljava/lang/Object;Ljava/lang/Object;)Z",
                false
            )
            val label1 = Label()
            methodVisitor.visitJumpInsn(Opcodes.IFEQ, label1)
            val label2 = Label()
            methodVisitor.visitLabel(label2)
            methodVisitor.visitFieldInsn(
                Opcodes.GETSTATIC,
                it.value,
                "INSTANCE",
                "L${it.value};"
            )
            methodVisitor.visitInsn(Opcodes.ARETURN)
            methodVisitor.visitLabel(label1)
            println("Transform insert      --- ${it.key} - ${it.value}")
        }
    }
}
