import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;

/**
 * Writes the game's binary data files in src/main/resources from the text files beside this one.
 * Run from the repository root: java data/MakeData.java
 * Each line of a text file is a type and a value: i int, h short, b byte, z boolean (0 or 1),
 * u writeUTF text, s a GameUtil.readString text (a length byte, 255 and a little-endian 16-bit
 * length for long ones, then UTF-8; "s" alone is an empty one). Lines starting with # are comments.
 */
public class MakeData {
    public static void main(String[] args) throws IOException {
        String[][] files = {{"items", "items.bin"}, {"states", "states.bin"}, {"party", "party.bin"},
            {"scene1", "scene/1.sce"}, {"map1", "mapdata/1.map"}};
        for (String[] f : files) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (String line : Files.readAllLines(Paths.get("data", f[0] + ".txt"), StandardCharsets.UTF_8)) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String v = line.length() > 2 ? line.substring(2) : "";
                switch (line.charAt(0)) {
                    case 'i': out.writeInt(Integer.parseInt(v)); break;
                    case 'h': out.writeShort(Integer.parseInt(v)); break;
                    case 'b': out.writeByte(Integer.parseInt(v)); break;
                    case 'z': out.writeBoolean(v.equals("1")); break;
                    case 'u': out.writeUTF(v); break;
                    case 's':
                        byte[] text = v.getBytes(StandardCharsets.UTF_8);
                        if (text.length < 255) {
                            out.writeByte(text.length);
                        } else {
                            out.writeByte(255);
                            out.writeByte(text.length & 0xff);
                            out.writeByte(text.length >> 8);
                        }
                        out.write(text);
                        break;
                    default: throw new IOException(f[0] + ": " + line);
                }
            }
            Path target = Paths.get("src/main/resources", f[1]);
            Files.createDirectories(target.getParent());
            Files.write(target, bytes.toByteArray());
        }
    }
}
