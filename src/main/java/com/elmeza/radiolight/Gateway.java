package com.elmeza.radiolight;

/**
 * The type of RadioLight's gateway field; the app holds no gateway of its own.
 */
public class Gateway {
}
