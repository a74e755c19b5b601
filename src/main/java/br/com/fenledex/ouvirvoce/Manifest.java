package br.com.fenledex.ouvirvoce;

@SuppressWarnings("all")
/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="br.com.fenledex.ouvirvoce.permission.C2D_MESSAGE";
  }
}
