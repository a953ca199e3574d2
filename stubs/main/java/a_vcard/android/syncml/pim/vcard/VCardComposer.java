/* Replacement for the a_vcard library (not served by Maven Central): writes a ContactStruct as vCard 3.0 text. */
package a_vcard.android.syncml.pim.vcard;

public class VCardComposer {

    public static final int VERSION_VCARD30_INT = 2;

    private static final String NEWLINE = "\r\n";

    /** The contact as one vCard (BEGIN:VCARD ... END:VCARD); version 2 is vCard 3.0, the only one written. */
    public String createVCard(ContactStruct struct, int version) throws VCardException {
        if (version != VERSION_VCARD30_INT) {
            throw new VCardException("version not supported: " + version);
        }
        StringBuilder out = new StringBuilder();
        line(out, "BEGIN", "VCARD");
        line(out, "VERSION", "3.0");
        String name = struct.name == null ? "" : escape(struct.name);
        line(out, "N", name + ";;;;");
        line(out, "FN", name);
        for (ContactStruct.Item phone : struct.phoneList) {
            line(out, "TEL" + typeParam(phoneType(phone.type)), escape(phone.data));
        }
        for (ContactStruct.Item method : struct.contactmethodList) {
            String type = method.type == 1 ? "HOME" : method.type == 2 ? "WORK" : null;
            if (method.kind == 1) {
                line(out, "EMAIL" + typeParam(type), escape(method.data));
            } else if (method.kind == 2) {
                line(out, "ADR" + typeParam(type), ";;" + escape(method.data) + ";;;;");
            }
        }
        for (ContactStruct.Item org : struct.organizationList) {
            if (org.data != null) {
                line(out, "ORG", escape(org.data));
            }
            if (org.title != null) {
                line(out, "TITLE", escape(org.title));
            }
        }
        line(out, "END", "VCARD");
        return out.toString();
    }

    private static String phoneType(int type) {
        switch (type) {
            case 1:
                return "HOME";
            case 2:
                return "CELL";
            case 3:
                return "WORK";
            default:
                return "VOICE";
        }
    }

    private static String typeParam(String type) {
        return type == null ? "" : ";TYPE=" + type;
    }

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                .replace("\r\n", "\\n").replace("\n", "\\n");
    }

    private static void line(StringBuilder out, String property, String value) {
        out.append(property).append(':').append(value).append(NEWLINE);
    }
}
