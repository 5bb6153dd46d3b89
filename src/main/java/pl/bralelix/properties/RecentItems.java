package pl.bralelix.properties;

/**
* Class to persist recent files.
*/
public class RecentItems extends AbstractRecentItems<String> {

  /**
 	 * Create instance of {@link RecentItems}.
	 * 
	 * @param propertyKey
          {@link String} key used to store
	 */
  public RecentItems(String propertyKey) {
    // Items are stored as plain strings under the given property key.
    super(propertyKey, String.class);
  }
}
