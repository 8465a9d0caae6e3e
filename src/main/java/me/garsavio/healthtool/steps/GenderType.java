/*
 * Integer codes for gender: male 1, female 2, unisex 3.
 */
package me.garsavio.healthtool.steps;

public class GenderType {
    public static final int Male = 1;
    public static final int Female = 2;
    public static final int UniSex = 3;
}
