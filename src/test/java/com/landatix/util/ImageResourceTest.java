/*
 * Checks that ImageResource compares and hashes by value, both after a Java serialization round
 * trip and between resources built from different URLs or resource ids.
 */
package com.landatix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Dms compares and hashes servers by their icon, and servers travel serialized in intents. */
public class ImageResourceTest {

    @Test
    public void equalByValueAlsoAfterSerialization() throws Exception {
        ImageResource icon = ImageResource.Utils.createNetworkResource("http://127.0.0.1:8200/icon.png");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(icon);
        // readObject builds a new object, so the equality checks below rely on equals and hashCode
        // rather than identity.
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals(icon, copy);
        // Equal objects must also hash alike, or a deserialized server would not be found again in
        // a hash-based collection.
        assertEquals(icon.hashCode(), copy.hashCode());
        assertNotEquals(icon, ImageResource.Utils.createNetworkResource("http://127.0.0.1:8200/other.png"));
        assertNotEquals(ImageResource.Utils.createResourcesResource(1), ImageResource.Utils.createResourcesResource(2));
    }
}
