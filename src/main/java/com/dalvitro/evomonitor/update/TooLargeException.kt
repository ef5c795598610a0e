/*
 * An IOException with the fixed message "too large", so any IOException handler also catches it.
 */
package com.dalvitro.evomonitor.update

import java.io.IOException

class TooLargeException : IOException("too large")
