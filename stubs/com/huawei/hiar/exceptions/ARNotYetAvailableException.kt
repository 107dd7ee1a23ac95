/* Stand-in for Huawei AR Engine's ARNotYetAvailableException: the camera image is not ready. */
package com.huawei.hiar.exceptions

class ARNotYetAvailableException : RuntimeException()
