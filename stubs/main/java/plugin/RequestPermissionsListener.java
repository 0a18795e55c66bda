// Stand-in for a Flutter plug-in type (Flutter is a host program that no registry here serves).
package plugin;

public interface RequestPermissionsListener {
}
