/* Stand-in for Tencent GDT ads' error. */
package com.qq.e.comm.util

class AdError(val errorCode: Int, val errorMsg: String)
