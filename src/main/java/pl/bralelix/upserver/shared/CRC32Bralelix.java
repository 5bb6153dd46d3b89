package pl.bralelix.upserver.shared;

import java.util.zip.CRC32;

/**
 * CRC-32 checksum of a firmware image, as the devices compute it.
 */
public class CRC32Bralelix extends CRC32 {
}
