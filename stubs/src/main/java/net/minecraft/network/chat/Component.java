// Stand-in for Minecraft 1.20.1's Component (host API): a plain text component.
package net.minecraft.network.chat;

public class Component {
    private final String text;
    protected Component(String text) { this.text = String.valueOf(text); }

    public static Component m_237113_(String text) { return new Component(text); } // literal
    public String getString() { return text; }
    @Override public String toString() { return text; }
    @Override public boolean equals(Object o) { return o instanceof Component c && text.equals(c.text); }
    @Override public int hashCode() { return text.hashCode(); }
}
