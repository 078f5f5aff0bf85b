package com.ixlario.Duikersgids.adapter;

/*
 * Spot list adapter; EvaluateActivity only declares a field of this type.
 */
public class CustomSpotAdapter {
}
