/*
 * Holds extraction handlers for merchant page fields, each marked with MethodHandlerAnnotation
 * naming the config key it serves. Every handler takes the XPath match and the result being built,
 * and returns the value stored under that key. extractImage and extractLocation also insert side
 * records through crawlerDataAccess: one image record, and one location record per branch.
 * siteName, collection_type, delConfigs and the image base folder are inherited.
 */
package eway.crawler.extractor;

import com.mongodb.DBObject;
import com.mongodb.DB;

import eway.crawler.config.ConfigurationUtils;
import eway.crawler.core.CommonStringutils;
import eway.crawler.model.Item;
import eway.crawler.model.MethodHandlerAnnotation;
import eway.crawler.utils.DOMUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MerchantExtractor extends CommonExtractor {

    public MerchantExtractor(String siteName, DB db) {
        super(siteName, db);
    }
    
    @Override
    public void loadDelsXpathConfigs() {
        // Uses the same merchant path that ItemExtractor loads for merchant collections, e.g.
        // "xpathConfig/x/merchant" for site "x".
        this.delConfigs = ConfigurationUtils.loadAllConfig("xpathConfig/" + this.siteName + "/merchant");
    }
    
    @MethodHandlerAnnotation(key = "merchant.domain")
    public String extractInfo(Object obj, DBObject item) throws Exception {
        // When called through processItem, obj is never null because null matches are skipped
        // before any handler runs; the empty-string result covers direct callers.
        if (obj==null){
            System.out.println("Domain is null-> "+item.get("link"));
            return "";
        }
        return DOMUtils.textFromNode((Node) obj);
    }    
    
    @Override
    @MethodHandlerAnnotation(key = "merchant.intro")
    public String extractIntro(Object obj, DBObject item) throws Exception {
        // Same null guard and plain-text result as extractInfo.
        if (obj==null){
            System.out.println("Domain is null-> "+item.get("link"));
            return "";
        }
        return DOMUtils.textFromNode((Node) obj);
    }
   
    @MethodHandlerAnnotation(key = "merchant.image")
    public String extractImage(Object obj, DBObject item) throws Exception {
        if (obj==null){
            System.out.println("Image is null-> "+item.get("link"));
            return "";
        }
        // The matched node's text is taken as the image source URL.
        String src = DOMUtils.textFromNode((Node) obj);
        String imageName = CommonStringutils.getFileName(src);
        String currentDir = CommonStringutils.makeImageFolder(GIABAONHIEU_BASE_DIR, imageName);
        //save image info
        Item itemImage = new Item();
        itemImage.append("site",this.siteName);
        itemImage.append("status","running");
        // Backdated by 300000 ms (five minutes), unlike the 30 seconds used for extracted items.
        itemImage.append("time",System.currentTimeMillis()-300000L);
        itemImage.append("folder",currentDir);
        itemImage.append("imageName",imageName);
        itemImage.append("src",src);
        // Only a record describing the image is inserted here, with status "running"; no download
        // happens in this method.
        crawlerDataAccess.getImageCollection(collection_type).insert(itemImage);
        // The stored field value is the local folder joined with the image name, not the source
        // URL.
        return currentDir+imageName;
    }
    
    @MethodHandlerAnnotation(key = "merchant.location")
    public String extractLocation(Object obj, DBObject item) throws Exception {            
        
        // i lives outside the loop so the return value reports the branch count, e.g. three ul
        // blocks give "size: 3" and a null match gives "size: 0".
        int i = 0;   
        if (obj != null) {
            Node node = (Node) obj;
            // Each ul under a div inside the match is treated as one branch.
            NodeList nodelist = DOMUtils.xpathList(node,".//div/ul");            
            
            for(i=0;i<nodelist.getLength();i++){
                Item itemLocation = new Item();
                itemLocation.append("site",this.siteName);
                itemLocation.append("status", "running");
                // The result must already hold merchantid, as ItemMerchantExtractor.processItem
                // puts it first; otherwise toString throws NullPointerException.
                itemLocation.append("merchantid",item.get("merchantid").toString());
                itemLocation.append("time",System.currentTimeMillis()-300000L);
                
                //branch name
                Node ulNode = nodelist.item(i);
                // Name, address and phone are read from the title attribute of their li elements.
                Node branchNameNode = DOMUtils.xpath(ulNode, ".//li[@class='branch-name']/@title");
                itemLocation.append("branchname",DOMUtils.textFromNode(branchNameNode));
                
                //branch addresss
                Node branchAddress = DOMUtils.xpath(ulNode, ".//li[@class='branch-address']/@title");
                itemLocation.append("branchaddress",DOMUtils.textFromNode(branchAddress));
                
                //branch phone
                Node branchPhone = DOMUtils.xpath(ulNode, ".//li[@class='branch-phone']/@title");
                itemLocation.append("branchphone",DOMUtils.textFromNode(branchPhone));
                
                //branch map
                Node branchMap = DOMUtils.xpath(ulNode, ".//li[@class='branch-gg-map']/span/@value");
                String strBranchMap = DOMUtils.textFromNode(branchMap);
                itemLocation.append("branchmap",strBranchMap);                
                
                // Each branch is inserted as a new document with no matching step, so processing
                // the same merchant again adds another full set of location records.
                crawlerDataAccess.getMerchanlocationCollection(collection_type).insert(itemLocation);
            }
        }
        return "size: "+i;
    }
}
