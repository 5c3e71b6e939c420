/*
 * Normalizes a favorite's input by trimming both fields. A blank name becomes "Favorite", so "  "
 * gives "Favorite" and " Ann " gives "Ann", and a null number becomes "".
 */
package app.callbacks;

public final class FavoriteDraft {
        public final String name;
        public final String number;
        public FavoriteDraft(String name,String number) {this.name=name.trim().isEmpty()?"Favorite":name.trim();this.number=number==null?"":number.trim();}
    }
