// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): a parameter of a sensor connection.
package welvavex.jssi.connection;

public interface IConnectionParameter {
}
