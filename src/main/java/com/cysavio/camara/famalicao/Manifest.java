/*
 * Exposes one permission name constant, C2D_MESSAGE, scoped to this application package.
 */
package com.cysavio.camara.famalicao;

public final class Manifest {

  public static final class permission {
    public static final String C2D_MESSAGE="com.cysavio.camara.famalicao.permission.C2D_MESSAGE";
  }
}
