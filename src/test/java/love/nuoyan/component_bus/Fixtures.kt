package love.nuoyan.component_bus

import love.nuoyan.component_bus.interceptor.GlobalInterceptor
import love.nuoyan.component_bus.interceptor.IInterceptor

// Classes that the tests pack into jars and directories for the plugin's task to find.
object LiveComponentImpl : IComponent()
/**
 * Goes into other-lib.jar, which no scan prefix matches, so lookups never find it.
 */
object HiddenComponentImpl : IComponent()
object LoginInterceptor : IInterceptor
object LogGlobalInterceptor : GlobalInterceptor()
