/* Stand-in for ARCore's NotYetAvailableException: the camera image of a frame is not ready. */
package com.google.ar.core.exceptions

class NotYetAvailableException : RuntimeException()
