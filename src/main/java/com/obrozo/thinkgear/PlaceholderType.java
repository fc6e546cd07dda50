/*
 * Declares an empty class with no fields or methods.
 */
package com.obrozo.thinkgear;

class PlaceholderType
{
}
