/*
 * Checks the URLs used for app-update downloads: https is the shared check, and share, direct and
 * apk each add a test on the host, the path, the response type or the Content-Disposition.
 */
package com.dorvonia.gms_app

import java.net.URI
import java.net.URISyntaxException

object UpdateDownloadPolicy {
  // Plain https with a dotted host name; no credentials, ports, fragments, IP literals or local-only domains
  fun https(value: String): Boolean = try {
    val uri = URI(value)
    val host = uri.host.orEmpty().lowercase()
    value.length <= 8192 && uri.scheme == "https" && uri.rawUserInfo == null && uri.port == -1 && uri.rawFragment == null && host.matches(Regex("[a-z0-9-]+(\\.[a-z0-9-]+)+")) && !host.matches(Regex("[0-9.]+")) && listOf(".localhost", ".local", ".internal", ".test", ".invalid").none { host.endsWith(it) }
  } catch (_: Exception) { false }

  fun share(value: String): Boolean {
    if (!https(value)) return false
    val uri = URI(value)
    // The host must be lanzou.com or lanzou plus one letter, with optional subdomains, and the
    // path must be longer than "/".
    return uri.host.lowercase().matches(Regex("([a-z0-9-]+\\.)*(lanzou[a-z]|lanzou)\\.com")) && (uri.path ?: "").length > 1
  }

  /**
   * https has already parsed the same string, so this second parse does not throw once that check
   * passes.
   */
  @Throws(URISyntaxException::class)
  fun direct(value: String): Boolean = https(value) && (URI(value).path ?: "").lowercase().endsWith(".apk")

  fun apk(value: String, mime: String?, disposition: String?): Boolean {
    if (!https(value)) return false
    val path = (URI(value).path ?: "").lowercase()
    // Parameters are dropped, so "Application/vnd.android.package-archive; charset=x" becomes the
    // bare APK type and matches.
    val type = mime?.substringBefore(';')?.trim()?.lowercase()
    // ".apk" must be followed by a quote, semicolon, whitespace or the end, so "app.apk.txt" does
    // not match.
    return path.endsWith(".apk") || type == "application/vnd.android.package-archive" || (disposition ?: "").contains(Regex("\\.apk(?:[\\\"';\\s]|\$)", RegexOption.IGNORE_CASE))
  }
}
