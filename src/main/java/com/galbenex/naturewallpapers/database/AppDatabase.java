/*
 * Room database over the favourites table, built once per process on the application context and
 * handed out by getInstance.
 */
package com.galbenex.naturewallpapers.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {Favourite.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static final String DATABASE_NAME = "nature_wallpapers.db";
    private static AppDatabase instance;

    // Synchronized so that two threads cannot each build an instance.
    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class,
                    DATABASE_NAME).build();
        }
        return instance;
    }

    public abstract FavouriteDao favouriteDao();
}
