/*
 * Holder for one setting: its name as given, its text value and the numeric type code that
 * ConfigManager validates against.
 */
package com.velronia.config;

public final class ConfigParameter
{
  private short type;
  private String name;
  private String value;
  
  public final void setName(String name)
  {
    this.name = name;
  }
  
  public final void setType(short type) {
    this.type = type;
  }
  
  public final void setValue(String value) {
    this.value = value;
  }
  
  public final String getName() {
    return name;
  }
  
  public final short getType() {
    return type;
  }
  
  public final String getValue() {
    return value;
  }
}
