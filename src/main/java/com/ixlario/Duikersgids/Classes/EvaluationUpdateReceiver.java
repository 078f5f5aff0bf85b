/*
 * Declares a public class with no fields, constructors of its own or methods.
 */
package com.ixlario.Duikersgids.Classes;

public class EvaluationUpdateReceiver {
}
