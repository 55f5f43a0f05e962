package love.nuoyan.component_bus.register

open class RegisterBusExtension {
    // 除 classes.jar 外, 需要扫描的 jar 名称前缀
    var jarNameScanList: List<String>? = null
}
