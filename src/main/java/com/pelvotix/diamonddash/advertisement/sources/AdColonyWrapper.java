/*
 * Declares an empty class with no fields or methods.
 */
package com.pelvotix.diamonddash.advertisement.sources;

public class AdColonyWrapper 
{
}
