/*
 * Binds a list of ItemListView records to rows of the linha layout for a ListView. The constructor
 * keeps the caller's list itself, and count, item and id all read from it on each call. getView
 * builds a row, copies thirteen text fields of the record into it and tints the TxtColor view
 * according to the record's Posicao status text.
 */
package br.com.fenledex.ouvirvoce;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public
class AdapterListView extends BaseAdapter {
   /**
    * The caller's list, not a copy; getCount and getItem read it fresh on every call, so they
    * always reflect its current size and contents.
    */
   private ArrayList< ItemListView > itens;
   private
   LayoutInflater mInflater;
   private
   View selectedView;
   private
           int lastPosition2 = -1;

   private
   String ID;
   private
   String Protocolo;
   private
   String Data;
   private
   String Hora_Inicial;
   private
   String Cidade;
   private
   String Bairro;
   private
   String Rua;
   private
   String Referencia;
   private
   String Posicao;
   private
   String Lat;
   private
   String Lon;
   private
   String Motivo;
   private
   String Numero;
   private
   Context Ccontext;
   /*Construtor*/
   public
   AdapterListView( Context context, ArrayList< ItemListView > itens )
   {
      //Itens recebe os itens
      this.itens = itens;
      mInflater = LayoutInflater.from( context );
      Ccontext = context;
   }

   public
   int getCount()
   {
      return itens.size();
   }

   public
   ItemListView getItem( int position )
   {
      return itens.get( position );
   }

   public
   long getItemId( int position )
   {
      // The position doubles as the id, so an item's id changes if the list is reordered or an
      // earlier item is removed.
      return position;
   }

   @RequiresApi(api = Build.VERSION_CODES.M)
   public
   View getView( int position, View view, ViewGroup parent )
   {
      /*Pega o item de acordo com sua posição*/
      ItemListView item = itens.get( position );
      /*infla o layout para podermos preencher os dados*/
      view = mInflater.inflate( R.layout.linha, null );
      /*atravez do layout pego pelo LayoutInflater, pegamos cada id relacionado
       * ao item e definimos as informações.*/
      ( ( TextView ) view.findViewById( R.id.TxtID ) ).setText( item.getID() );
      ( ( TextView ) view.findViewById( R.id.TxtProtocolo ) ).setText( item.getProtocolo() );
      ( ( TextView ) view.findViewById( R.id.TxtData ) ).setText( item.getData() );
      ( ( TextView ) view.findViewById( R.id.TxtHora ) ).setText( item.getHora_Inicial() );
      ( ( TextView ) view.findViewById( R.id.TxtCidade ) ).setText( item.getCidade() );
      ( ( TextView ) view.findViewById( R.id.TxtBairroReg ) ).setText( item.getBairro() );
      ( ( TextView ) view.findViewById( R.id.TxtRuaReg ) ).setText( item.getRua() );
      ( ( TextView ) view.findViewById( R.id.TxtNumeroReg ) ).setText( item.getNumero() );
      ( ( TextView ) view.findViewById( R.id.TxtReferenciaReg ) ).setText( item.getReferencia() );
      ( ( TextView ) view.findViewById( R.id.TxtMotivo ) ).setText( item.getMotivo() );
      ( ( TextView ) view.findViewById( R.id.TxtLat ) ).setText( item.getLat() );
      ( ( TextView ) view.findViewById( R.id.TxtLon ) ).setText( item.getLon() );
      ( ( TextView ) view.findViewById( R.id.TxtPos ) ).setText( item.getPosicao() );
      // TxtColor is a status strip whose background is picked from Posicao below; when no status
      // matches, it keeps the background set in the layout.
      TextView TxtColor = ( TextView ) view.findViewById( R.id.TxtColor );

      // The checks are separate ifs rather than else-ifs, so a later match would overwrite an
      // earlier colour; all but the "Transferido" test compare the whole text ignoring case. For
      // example "Atendido em duplicidade" fails the "Atendido" test and is painted by the next
      // one, while any text that contains "Transferido" with that exact case, such as "Transferido
      // para obras", turns green.
      if ( item.getPosicao().equalsIgnoreCase( "Aguardando envio" ) )
      {
         TxtColor.setBackgroundResource( R.color.AbsolutoLimão);
      }
      if ( item.getPosicao().equalsIgnoreCase( "Enviado para empreiteira" ) )
      {
         TxtColor.setBackgroundResource( R.color.Verde);
      }
      if ( item.getPosicao().contains( "Transferido" ) )
      {
         TxtColor.setBackgroundResource( R.color.Verde);
      }
      if ( item.getPosicao().equalsIgnoreCase( "OS Emitida" ) )
      {
         TxtColor.setBackgroundResource( R.color.blue);
      }
      if ( item.getPosicao().equalsIgnoreCase( "Atendido" ) )
      {
         TxtColor.setBackgroundResource( R.color.AzulCaneta);
      }
      if ( item.getPosicao().equalsIgnoreCase( "Atendido em duplicidade" ) )
      {
         TxtColor.setBackgroundResource( R.color.AzulCaneta);
      }
      if ( item.getPosicao().equalsIgnoreCase( "Cancelado" ) )
      {
         TxtColor.setBackgroundResource( R.color.AbsolutoPreto);
      }
      return view;
   }

   public static
   void setSelectedView2( View selectedView, int position )
   {
   }

   public
   View getSelectedView()
   {
      return selectedView;
   }
}
