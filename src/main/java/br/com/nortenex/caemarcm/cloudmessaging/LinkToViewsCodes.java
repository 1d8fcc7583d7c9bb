package br.com.nortenex.caemarcm.cloudmessaging;

public class LinkToViewsCodes {

    /**
     * True only when the text before the first "_" is exactly "NORTENEX", e.g. "NORTENEX_VIEW_FATURAS".
     */
    public static boolean isLinkToView(String linkTo){
        if(linkTo != null && linkTo.contains("_")){
            String[] sVals = linkTo.split("_");
            if(sVals[0] != null && sVals[0].equals("NORTENEX")){
                return true;
            }
        }
        return false;
    }

    public static String VIEW_FATURAS = "NORTENEX_VIEW_FATURAS";
    public static String VIEW_ONDE_NEGOCIAR = "NORTENEX_VIEW_ONDE_NEGOCIAR";
}
