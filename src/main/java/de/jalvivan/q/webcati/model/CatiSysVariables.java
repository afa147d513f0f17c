package de.jalvivan.q.webcati.model;

/**
 * System variables of a CATI case.
 */
public class CatiSysVariables {
}
