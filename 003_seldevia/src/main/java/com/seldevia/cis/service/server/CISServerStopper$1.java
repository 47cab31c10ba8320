/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.seldevia.cis.service.server;

class CISServerStopper$1 {}
