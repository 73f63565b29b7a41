/*
 * Room access to favourites by wallpaper id: a count to test membership, an insert and a delete.
 */
package com.galbenex.naturewallpapers.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface FavouriteDao {

    /**
     * 1 when the wallpaper is a favourite, else 0.
     */
    @Query("SELECT COUNT(*) FROM favourites WHERE id = :id")
    int checkFavourite(int id);

    /**
     * REPLACE makes adding a stored id overwrite its row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertFavourite(Favourite favourite);

    @Query("DELETE FROM favourites WHERE id = :id")
    void delFavourite(int id);
}
