/*
 * Declares an empty final class with no fields or methods.
 */
package com.syvavel.app.logger;

public final class AppLogger$1$$ExternalSyntheticBackport0 {
}
