/*
 * Mutable record for one configuration parameter: its name, type code and string value.
 */
package app.config;

public final class ParameterHolder
{
  private String name;
  /**
   * Type codes follow AppConfig: 1 string, 2 integer, 3 double, 4 boolean.
   */
  private short type;
  private String value;
  
  public final void setName(String name) {
    this.name = name;
  }
  
  public final void setType(short type) {
    this.type = type;
  }
  
  public final void setValue(String value) {
    this.value = value;
  }
  
  public final String getName() {
    return this.name;
  }
  
  public final short getType() {
    return this.type;
  }
  
  public final String getValue() {
    return this.value;
  }
}
