/*
 * Holds one joke record in public fields that callers fill and read directly, with four getters
 * for the title, name, number and date. Every flag starts false, so a new Bromas is not an ad
 * until setIsAd(true) is called.
 */
package com.oblelia.app.jokesphone.huawei.data;

import java.io.Serializable;

/**
 * One joke or recording of the user. It is Serializable because it travels to the player as the
 * "broma" extra. An ad row is a new Bromas with only isAd set, so all its other fields stay null.
 */
public class Bromas implements Serializable {

  public String itemId;
  public String destino;
  public String dialplan;
  public String uid;
  public String fecha;
  public String titulo;
  public String nombre;
  public String numero;
  public String url;
  public String pic;
  public boolean returned;
  public boolean generated;
  public boolean queued;
  public boolean removed;
  public boolean contestador;

  public boolean isAd = false;
  public boolean isOld = false;

  public void setIsAd(boolean isAd) {
    this.isAd = isAd;
  }

  public String getTitulo() {
    return titulo;
  }

  public String getNombre() {
    return nombre;
  }

  public String getNumero() {
    return numero;
  }

  public String getFecha() {
    return fecha;
  }
}
