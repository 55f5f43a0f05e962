// Stand-in for the component_bus runtime: the type global interceptors extend.
package love.nuoyan.component_bus.interceptor

abstract class GlobalInterceptor : IInterceptor
