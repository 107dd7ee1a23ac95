package com.dorvonia.gms_app.wxapi

import com.umeng.socialize.weixin.view.WXCallbackActivity

// 微信回调 Activity，逻辑全部由 WXCallbackActivity 处理。
class WXEntryActivity : WXCallbackActivity()
