/*
 * Common supertype of the commands; it only redeclares toString.
 */
package com.seldevia.cis.service.command;

public interface Command
{

    String toString();

}
