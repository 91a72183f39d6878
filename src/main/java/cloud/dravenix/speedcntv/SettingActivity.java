/*
 * Declares an empty class with no fields, methods or base class.
 */
package cloud.dravenix.speedcntv;

public class SettingActivity {}
