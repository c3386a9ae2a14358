/*
 * Declares an empty generic class bounded to SharedResource types; it has no members.
 */
package com.velremex.util;

public class StatefulResourceManager<T extends SharedResource> {
}
