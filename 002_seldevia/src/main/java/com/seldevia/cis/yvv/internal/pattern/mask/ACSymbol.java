/*
 * Character class used in masks, identified by a control code.
 */
package com.seldevia.cis.yvv.internal.pattern.mask;

interface ACSymbol
{
    public boolean representsChar(char c);
    public char getCode();
}
