// Stand-in for the component_bus runtime: the type interceptors implement.
package love.nuoyan.component_bus.interceptor

interface IInterceptor
