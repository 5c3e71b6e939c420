/*
 * An immutable favorite entry whose fields are normalized once, at construction. Each field is
 * trimmed, a blank label becomes "Favorite", a null detail or code becomes empty, and the code is
 * upper-cased.
 */
package app.callbacks;

import java.util.Locale;

public final class FavoriteContact {
    public final String label;
    public final String detail;
    public final String currencyCode;
    
    public FavoriteContact(String label, 
                    String detail, 
                    String currencyCode){
        this.label = 
        label.trim().isEmpty() ? "Favorite" : label.trim();
        this.detail = detail == null ? "" : detail.trim();
        this.currencyCode = currencyCode == null ? "" : 
        currencyCode.trim().toUpperCase(Locale.US);
    }
}
