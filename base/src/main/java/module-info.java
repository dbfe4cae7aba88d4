/**
 * Module that exports only the base remote device package to other modules.
 */
module com.js.base {
    exports com.js.base.remote.device;
}
