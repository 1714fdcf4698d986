/*
 * Declares a package-private class with no members.
 */
package com.melnovan.mynt.api;

class EmptyHolder
{
}
