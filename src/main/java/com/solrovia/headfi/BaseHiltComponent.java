package com.solrovia.headfi;

/**
 * Component type that combines the framework entry-point interfaces.
 */
public abstract class BaseHiltComponent implements i4.e_2, m4.c_2.b_2, o4.a_2 {
}
