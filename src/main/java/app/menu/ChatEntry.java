/*
 * Stores a chat message and its source, and exposes them through read-only getters once the object
 * is constructed.
 */
package app.menu;

public final class ChatEntry
{
    private String text;
    private String title;

    public ChatEntry(int type, int category, String message, String source)
    {
        // The message becomes the text and the source becomes the title.
        this.text = message;
        this.title = source;
    }

    public final String getText()
    {
        return text;
    }

    public final String getTitle()
    {
        return title;
    }
}
