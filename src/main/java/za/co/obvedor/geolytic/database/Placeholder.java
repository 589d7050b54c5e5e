/*
 * Empty class in the database package, with no members.
 */
package za.co.obvedor.geolytic.database;

public class Placeholder {
}
