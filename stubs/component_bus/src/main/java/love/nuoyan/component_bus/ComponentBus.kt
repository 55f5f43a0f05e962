// Stand-in for the component_bus runtime's ComponentBus, which the plugin rewrites: its own
// bodies find nothing; the plugin injects the look-ups of the registered classes before them.
package love.nuoyan.component_bus

import love.nuoyan.component_bus.interceptor.GlobalInterceptor
import love.nuoyan.component_bus.interceptor.IInterceptor

object ComponentBus {
    @JvmField
    val globalInterceptorArray: MutableList<GlobalInterceptor> = ArrayList()

    fun getComponent(name: String): IComponent? = null

    fun getInterceptor(name: String): IInterceptor? = null

    fun initGlobalInterceptor() {}
}
