// Stand-in for the component_bus runtime: the type components extend.
package love.nuoyan.component_bus

abstract class IComponent
