package love.nuoyan.component_bus.chat

import love.nuoyan.component_bus.IComponent

// A component in a subpackage, registered under the key "chat/Chat".
object ChatComponentImpl : IComponent()
