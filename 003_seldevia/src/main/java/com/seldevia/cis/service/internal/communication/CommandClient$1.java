/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.seldevia.cis.service.internal.communication;

class CommandClient$1 {}
