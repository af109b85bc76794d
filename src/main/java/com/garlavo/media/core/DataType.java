/*
 * A holder that cannot be instantiated, for value types shared by the player core and its
 * controls; IdLanguage is an immutable record of one track.
 */
package com.garlavo.media.core;

/**
 * Data types shared by the player library's core and its controls.
 */
public final class DataType
{
    private DataType()
    {
    }

    /**
     * One audio stream or subtitle track: its id in the player, its language code and its name.
     */
    public static class IdLanguage
    {
        /**
         * In CommonVideoController this is the index in the player's track list; -1 means none, as
         * the selectors use it.
         */
        public final int id;

        public final String language;

        public final String name;

        public IdLanguage(int id, String language, String name)
        {
            this.id = id;
            this.language = language;
            this.name = name;
        }

        @Override
        public String toString()
        {
            return id + ":" + language + ":" + name;
        }
    }
}
