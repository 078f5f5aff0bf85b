/*
 * Holds a success flag and an error message string.
 */
package com.ixlario.Duikersgids.Classes;

public class Response {
	public boolean success;
	public String error;
}
