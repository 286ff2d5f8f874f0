/*
 * Equipment kinds, each carrying a label from getDisplayName that can differ from the constant
 * name, as SERVICE_DIRECT shows.
 */
package com.pelralio.suite.store.models.enums;

public enum EquipementType {

    

  PRODUIT("Produit"),
  SERVICE("Service"),
  FORFAITS("Forfaits"),
  COMPLEMENTS("COMPLMENTS"),
  SERVICE_DIRECT("Ephemere");

  private final String displayName;

  EquipementType(String displayName) {
    this.displayName = displayName;
  }

  public String getDisplayName() {
    return displayName;
  }
}
