/* Stand-in for Umeng APM's UMAPMCustomController: says which data the APM SDK may read. */
package com.efs.sdk.base

open class UMAPMCustomController {
    open fun isCanUseRemainingStorageSpace() = true
    open fun isCanUseNetworkOperator() = true
    open fun isCanUseUserOperationRecord() = true
}
