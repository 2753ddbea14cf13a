/*
 * A gateway command that prints part of the folder tree fetched through a RESTManClient. It starts
 * from the root, from a folder chosen by path, or from a node chosen by id, and then prints that
 * node's children. getOptions registers the mutually exclusive path and id options plus two flags.
 * init copies the parsed values into fields. run uses those fields to fetch the palette tree, pick
 * one start node and print it. Children are listed one level deep unless recursiveOption is set;
 * in that case listChildren descends into every non-leaf child with a growing name prefix.
 */
package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.APIApplication;
import com.ca.gateway.rest.api.FolderType;
import com.ca.gateway.rest.api.ItemNode;
import com.ca.gateway.rest.api.resource.RESTManClient;
import com.ca.gateway.rest.api.resource.impl.FolderEntityResource;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.jetbrains.annotations.NotNull;

public class BrowseCommand extends GatewayCommand {
    private static final Logger logger = Logger.getLogger(BrowseCommand.class.getName());

    /**
     * Filled by init. The null and false defaults mean: list the root, non-recursively, without
     * ids.
     */
    private String folderPath = null;
    private String nodeId = null;
    private boolean recursive = false;
    private boolean showIds = false;

    /**
     * An anonymous GMUOption built with the two-argument constructor. Its initializer sets a
     * scrambled argument display name and exactly one argument value.
     */
    private static final Option pathOption =
            new GMUOption(unscramble(toXorChars("ABmE")),
                    unscramble(toXorChars("aBmE_^E9Y\027T\003\177B\023UFk\015\013^\003{_\020FP|\001_XWj\015\032]FtH\021EP9^\032ABkL\013TG9O\006\021\014"))) {
                private static final String argName = unscramble(toXorChars("jy5\020"));
                // Needed because commons-cli Option is Serializable and this is a distinct
                // subclass.
                static final long serialVersionUID = -1648661638918755656L;
                {
                    setArgName(argName);
                    setArgs(1);
                }

                // The one-char key for this option's own strings is 94.
                private static char[] toXorChars(String s) {
                    final char[] c = s.toCharArray();
                    if (c.length < 2) {
                        c[0] = (char) (c[0] ^ 94);
                    }
                    return c;
                }

                // Keys cycle 58, 56, 97, 88, 94 by index mod 5.
                private static String unscramble(char[] c) {
                    for (int i = 0, n = c.length; i < n; ++i) {
                        int key;
                        switch (i % 5) {
                            case 0:
                                key = 58;
                                break;
                            case 1:
                                key = 56;
                                break;
                            case 2:
                                key = 97;
                                break;
                            case 3:
                                key = 88;
                                break;
                            default:
                                key = 94;
                                break;
                        }
                        c[i] = (char) (c[i] ^ key);
                    }
                    return new String(c).intern();
                }
            };
    /**
     * Uses the four-argument GMUOption constructor with an empty first argument and true as the
     * third. Its initializer sets the argument display name.
     */
    private static final Option idOption =  new GMUOption("", unscramble(toXorChars("XG")), true, unscramble(toXorChars("xG9B\031\021WqH_WLuI\032C\003mB_SQvZ\014T"))) {
        private static final String argName = unscramble(toXorChars("\011e"));
        static final long serialVersionUID = -9143600451189188044L;

        {
            setArgName( argName );
        }

        // The one-char key here is 58. That is the path taken by argName's two-char literal? No:
        // that literal has two characters, so it passes through unchanged.
        private static char[] toXorChars(String s) {
            final char[] c = s.toCharArray();
            if (c.length < 2) {
                c[0] = (char) (c[0] ^ 58);
            }
            return c;
        }

        // Keys cycle 64, 33, 55, 85, 58.
        private static String unscramble(char[] c) {
            for (int i = 0, n = c.length; i < n; ++i) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 64;
                        break;
                    case 1:
                        key = 33;
                        break;
                    case 2:
                        key = 55;
                        break;
                    case 3:
                        key = 85;
                        break;
                    default:
                        key = 58;
                        break;
                }
                c[i] = (char) (c[i] ^ key);
            }
            return new String(c).intern();
        }
    };

    /**
     * A presence-only flag. init reads it with hasOption, and listChildren relies on it to
     * recurse.
     */
    private static final Option recursiveOption = new GMUOption("", unscramble(toXorChars("CFzX\015BJoH")), false, unscramble(toXorChars("}JjY_EK|\015\014DA4K\020]G|_\014\021Q|N\012CPp[\032]Z")));

    /**
     * Read through hasOption. When set, printNode and the header line include node ids.
     */
    private static final Option showIdOption = new GMUOption(unscramble(toXorChars("BKvZ6UP")), unscramble(toXorChars("bKvZ_EK|\015\026UP9B\031\021WqH_TMmD\013XFj")));

    /**
     * Entries are used by index. 0 is init's conflict error. 1 is passed to findNodeByPath. 2 to 6
     * are run's warnings and errors. 7 is the format for a node's type. 8 is the command name.
     */
    private static final String[] messages = {
            unscramble(toXorChars("eK|\015\017PWq\015\036_G9D\033\021LiY\026^Mj\015\034PMwB\013\021A|\015\012BF}\015\013^D|Y\027TQ")),
            unscramble(toXorChars("wlUi:c")),
            unscramble(toXorChars("bHp]\017XM~\015\036_\003|@\017EZ9C\020UF")),
            unscramble(toXorChars("\177L9K\020]G|__WLlC\033\021Bm\015\013YF9]\036EK#\015")),
            unscramble(toXorChars("aBmE__Lm\015\031^VwIE\021")),
            unscramble(toXorChars("xG9C\020E\003\177B\012_G#\015")),
            unscramble(toXorChars("bFoH\015PO9K\020]G|_\014\021NxY\034Y\003mE\032\021SxY\027\035\003l^\026_D9Y\027T\003\177D\015BW9B\021T\003vKE\021")),
            unscramble(toXorChars("\024\016.^")),
            unscramble(toXorChars("SQvZ\014T"))
    };

    public BrowseCommand(APIApplication application) {
        super(application);
    }

    /**
     * The name Main's printCommandList shows for this command.
     */
    @Override
    public String getCommandLineName() {
        return messages[8];
    }

    /**
     * Extends the parent's options. Putting id and path in one OptionGroup makes commons-cli
     * reject a command line that selects both.
     */
    @Override
    protected Options getOptions() {
        Options options = super.getOptions();
        // folderPath & id are mutually exclusive
        OptionGroup idOps = new OptionGroup();
        idOps.addOption(idOption);
        idOps.addOption(pathOption);
        options.addOptionGroup(idOps);

        options.addOption(recursiveOption);
        options.addOption(showIdOption);
        return options;
    }


    @Override
    protected void init() {
        super.init();
        folderPath = getOptionValue(pathOption);
        nodeId = getOptionValue(idOption);
        // Repeats the group's rule as a second check, throwing IllegalArgumentException when both
        // a path and an id are present.
        if (folderPath != null && nodeId != null) {
            throw new IllegalArgumentException(messages[0]);
        }
        recursive = hasOption(recursiveOption);
        showIds = hasOption(showIdOption);
    }

    @Override
    public void run(@NotNull RESTManClient client) throws Exception {

        // Relies on the resource for FolderType being a FolderEntityResource; anything else fails
        // here with ClassCastException.
        FolderEntityResource folderResource = (FolderEntityResource) client.getApiEntityResource(FolderType.class);

        List<ItemNode> foundNodes = new ArrayList<>();
        // The third argument is false only for a plain listing of the root. A recursive listing,
        // or any path or id lookup, passes true.
        ItemNode tree = folderResource.getPaletteTree(FolderEntityResource.rootFolderID, null, (recursive || folderPath != null || nodeId != null));
        if (nodeId == null && folderPath == null) {
            foundNodes.add(tree);
        } else if (folderPath != null) {
            // The path is split by PathUtils and matched from the tree root, which can yield
            // several nodes. An empty result aborts with messages[4] and the path.
            foundNodes = ItemNode.findNodeByPath(
                    tree,
                    PathUtils.getPathElements(folderPath),
                    messages[1]);
            if (foundNodes.size() == 0) {
                throw new IllegalStateException(messages[4] + folderPath);
            }
        } else {
            //nodeId != null
            ItemNode node = ItemNode.getNodeById(tree, nodeId);
            if (node == null) {
                throw new IllegalStateException(messages[5] + nodeId);
            }
            foundNodes.add(node);
        }
        //select the first folder found
        if (foundNodes.size() > 1) {
            logger.warning(messages[6] + foundNodes.size());
        }
        ItemNode node = null;
        // Null entries are skipped with a warning, and the loop stops at the first real node.
        for(ItemNode currentNode : foundNodes){
            if (currentNode == null) {
                logger.warning(messages[2]);
            } else {
                node = currentNode;
                break;
            }
        }
        // Reached only if every found entry was null.
        if (node == null) {
            throw new IllegalStateException(messages[3] + folderPath);
        }
        // The header prints an empty path for the root. With showIds it appends a tab and the id,
        // so the root gives a line of just a tab and its id.
        String pathString = PathUtils.getPathString(node.getNodePath());
        out.println((node.getId().equals(FolderEntityResource.rootFolderID)? "": pathString) +
                (showIds? "\t" + node.getId(): ""));

        // An empty starting prefix makes first-level children print with bare names.
        listChildren(node, "");
    }

    /**
     * Iterates over an array snapshot of the child items and prints each child before its own
     * children. Example: recursive with folder A containing folder B containing item x prints A
     * with prefix "", B with "A/", then x with "A/B/".
     */
    private void listChildren(ItemNode node, String prefix) {

        for (ItemNode child : node.getChildItems().toArray(new ItemNode[] {})) {
            printNode(child, prefix);
            if (recursive && !child.isLeaf()) {
                listChildren(child, prefix + child.getName() + "/");
            }
        }
    }

    /**
     * Each line holds the lowercased node type formatted through messages[7], a tab, then the id
     * and a tab when showIds is set, the prefix, and the name. For the root node the name is left
     * empty.
     */
    private void printNode(ItemNode node, String prefix) {

        StringBuffer line = new StringBuffer();
        line.append(String.format(messages[7], node.getType().toLowerCase()));
        line.append("\t");
        if (showIds) {
            line.append(node.getId());
            line.append("\t");
        }
        line.append(prefix);
        line.append(node.getId().equals(FolderEntityResource.rootFolderID)? "": node.getName());
        out.println(line);
    }
    
    /**
     * The one-char key for this class's strings is 127.
     */
    private static char[] toXorChars(String s) {
        final char[] c = s.toCharArray();
        if (c.length < 2) {
            c[0] = (char) (c[0] ^ 127);
        }
        return c;
    }

    /**
     * Keys cycle 49, 35, 25, 45, 127 by index mod 5, and the result is interned.
     */
    private static String unscramble(char[] c) {
        for (int i = 0, n = c.length; i < n; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 49;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 45;
                    break;
                default:
                    key = 127;
                    break;
            }
            c[i] = (char) (c[i] ^ key);
        }
        return new String(c).intern();
    }

}
